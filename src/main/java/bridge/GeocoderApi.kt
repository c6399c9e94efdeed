/*
 * Wraps the registrar holding the geocoding channel's context and instances.
 */
package bridge

import app.dispatch.PigeonRegistrar

class GeocoderApi(val registrar: PigeonRegistrar)
