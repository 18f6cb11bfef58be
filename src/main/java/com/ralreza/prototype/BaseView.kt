/*
 * Marker interface generic in T, with no members; views implement it.
 */
package com.ralreza.prototype

interface BaseView<T>
