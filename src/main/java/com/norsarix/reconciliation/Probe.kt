/*
 * Runs a line loop over standard input: each line is parsed by Wire, decoded into a probe command,
 * run, and its canonical response written to standard output as one line.
 */
package com.norsarix.reconciliation

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.CodingErrorAction

import kotlin.io.lineSequence
import kotlin.text.Charsets

fun main() {
    val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)))
    for (line in input.lineSequence()) {
        val command = ProbeRequestCodec.decode(Wire.decode(line))
        val response = ProbeRunner.run(command)
        System.out.write(Wire.canonical(response))
        System.out.write('\n'.code)
        // Flushing per line lets a caller read each response before sending the next request.
        System.out.flush()
    }
}
