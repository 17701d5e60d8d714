/*
 * Empty marker class with no state; only its type carries meaning.
 */
package com.alrevo.medreminder

class LogOutEvent
