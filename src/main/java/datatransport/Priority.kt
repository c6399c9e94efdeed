/*
 * Transport priorities. The event store saves the ordinal, so reordering these values changes what
 * stored rows mean.
 */
package datatransport

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
