/*
 * Identifies the three tabs whose icons TabIcon draws.
 */
package com.telnebex.mobile.ui.theme

enum class TabKind { LINK, MANAGE, TRANSFER }
