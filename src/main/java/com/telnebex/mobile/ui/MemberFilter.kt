/*
 * Three filter values, ALL, ONLINE and OFFLINE, with no extra behaviour.
 */
package com.telnebex.mobile.ui

enum class MemberFilter { ALL, ONLINE, OFFLINE }
