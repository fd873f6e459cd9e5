/*
 * Carries the EventBus payload: an int code from EventCode plus optional data.
 */
package com.example.tanhuos.utils

class EventMessage(val code: Int, val data: Any? = null)
