/*
 * A GlProcessor subclass that adds no behavior of its own.
 */
package dual

import processing.GlProcessor

class DualSurfaceProcessor : GlProcessor()
