/*
 * Declares two suspending sync operations, pullAll and pushAll, each taking a user id.
 */
package com.example.pullit.data.sync

interface ISyncEngine {
    suspend fun pullAll(userId: String)
    suspend fun pushAll(userId: String)
}
