package ixvazo.sdk

/**
 * Filled in by the native filld; the drum-learning reply has no field the app reads.
 */
class DrumLearnInfo()
