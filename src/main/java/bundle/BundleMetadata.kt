/*
 * Identifies a bundle by its id and records its creation snapshot version.
 */
package bundle

import model.SnapshotVersion

class BundleMetadata(val bundleId: String, val createTime: SnapshotVersion)
