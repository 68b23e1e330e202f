// Stand-in for the Mintegral SDK (com.mintegral.msdk), which is not served by Maven Central: only
// the members the app uses.
package com.mintegral.msdk.out;

/**
 * One advertised offer of a Mintegral native ad.
 */
public class Campaign {
}
