/*
 * Holds the WorkQueue whose bounded image queue keeps captured images, closing the oldest when
 * full.
 */
package zsl

import remote.WorkQueue

class ZslCapture(val imageQueue: WorkQueue)
