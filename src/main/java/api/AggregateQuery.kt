package api

import core.Query

/** An aggregation (count, sum, ...) run over the documents of [query]. */
class AggregateQuery(val query: Query)

/** The aggregate values the server returned for [query], by field name. */
class AggregateQuerySnapshot(val query: AggregateQuery, val data: Map<*, *>)
