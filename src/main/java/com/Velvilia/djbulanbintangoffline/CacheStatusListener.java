package com.Velvilia.djbulanbintangoffline;

/**
 * Marks a holder of the audio cache's status. Nothing is called through it: status changes reach
 * listeners as AudioCache broadcasts.
 */
interface CacheStatusListener {
}
