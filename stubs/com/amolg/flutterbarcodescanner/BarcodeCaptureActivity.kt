// Small stand-in for outside code: the barcode scanner plugin's host activity, kept only as a type.
package com.amolg.flutterbarcodescanner

class BarcodeCaptureActivity
