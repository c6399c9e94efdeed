/*
 * Holds one app setting: whether codeless events are enabled.
 */
package appsettings

class AppSettings(val codelessEventsEnabled: Boolean)
