package io.dcloud.uniplugin.metronome;

/**
 * 本地占位类
 */
public final class R {
    private R() {}
}
