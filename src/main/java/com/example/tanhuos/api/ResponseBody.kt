/*
 * A holder with one text field, data, which has a default.
 */
package com.example.tanhuos.api

class ResponseBody(val data: String = "")
