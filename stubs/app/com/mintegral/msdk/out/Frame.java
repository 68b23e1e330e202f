// Stand-in for the Mintegral SDK (com.mintegral.msdk), which is not served by Maven Central: only
// the members the app uses.
package com.mintegral.msdk.out;

/**
 * A group of campaigns delivered together by a Mintegral native ad request.
 */
public class Frame {
}
