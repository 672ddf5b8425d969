package com.welleza.flutterhjt;

public final class R {

    private R() {
    }
}
