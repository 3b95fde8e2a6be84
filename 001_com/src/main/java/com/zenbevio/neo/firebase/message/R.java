package com.zenbevio.neo.firebase.message;

public final class R {
    private R() {
    }
}
