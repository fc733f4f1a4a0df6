package com.altatix.example
fun main() {}
