package proto

class AggregationQueryResponse(private val result: AggregationResult) {
    fun getResult(): AggregationResult = result
}

/** The aggregate values of one run, keyed by the alias the request gave them. */
class AggregationResult(private val aggregateFields: Map<String, Value>) {
    fun getAggregateFieldsMap(): Map<String, Value> = aggregateFields
}
