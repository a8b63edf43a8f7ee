/*
 * Marks the external port fields of a manual host: the base of the stream ports and the port a
 * wake request goes to.
 */
package com.belmeren.now.common

annotation class ExternalPort

annotation class AmnWakePort
