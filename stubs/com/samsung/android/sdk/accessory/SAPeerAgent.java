// Stand-in for the Samsung Accessory SDK's SAPeerAgent (vendor jar, not on Maven Central):
// the watch-side agent that asks for a connection. A test makes one with new SAPeerAgent().
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
}
