/*
 * Part of the tag stand-in (test only). Robolectric's own shadow of the tag technologies fakes
 * connect() and close() without the tag service, so the framework's NfcA, Ndef and NdefFormatable
 * would refuse every exchange ("Call connect() first!"). This empty shadow takes its place,
 * registered in robolectric.properties: they run for real against StandInTag.
 */
package nfcstub;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnology {
}
