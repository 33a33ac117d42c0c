/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.google.ads.mediation.flurry;

class Placeholder {
}
