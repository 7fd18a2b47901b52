/*
 * Declares an empty, public, final class in this package that has no members.
 */
package com.callalix.app.ui.post;

public final class PostFragment$1$$ExternalSyntheticBackport0 {}
