package com.game.bam.boys.rjl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
