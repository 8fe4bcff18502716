/*
 * Two-value typesafe enumeration, ENDPOINT and SERVICE, fixed by the private constructor;
 * instances compare by identity and toString returns their label.
 */
package com.raldevik.util.nanoagent;

public final class GenreApplicableTo {

    public final static GenreApplicableTo ENDPOINT = new GenreApplicableTo("ENDPOINT");
    public final static GenreApplicableTo SERVICE = new GenreApplicableTo("SERVICE");

    private final String _appliesTo;

    private GenreApplicableTo(String appliesTo) {
        this._appliesTo = appliesTo;
    }

    public String toString() {
        return this._appliesTo;
    }
}
