/*
 * Empty marker interface that the event queue manager implements.
 */
package com.syvonix.lib.applet.main.event

interface EventQueueApi
