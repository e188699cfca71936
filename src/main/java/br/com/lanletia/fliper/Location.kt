/*
 * Two places a file can sit: the USB drive or internal storage.
 */
package br.com.lanletia.fliper

enum class Location { USB, INTERNAL }
