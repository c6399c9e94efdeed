package versionextractors

/** Says which version string to extract: 9 target SDK, 10 minimum SDK, 11 form factor, other installer. */
class VersionExtractor(val kind: Int)
