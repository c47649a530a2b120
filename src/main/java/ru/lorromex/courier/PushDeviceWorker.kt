/*
 * The request SharedPush.unregister queues: with "remove" it posts the stored body (device id,
 * secret, subscription id, no bearer) to the base's remove path. A 4xx leaves nothing to retry.
 */
package ru.lorromex.courier

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.io.IOException

class PushDeviceWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        if (!inputData.getBoolean("remove", false)) return Result.success()
        val base = inputData.getString("base").orEmpty()
        val body = JSONObject(inputData.getString("body") ?: "{}")
        return try {
            SharedApi.pushRequest(base, "", "/api/v1/push/devices/remove", body)
            Result.success()
        } catch (e: ServerApiException) {
            if (e.httpStatus in 400..499) Result.success() else Result.retry()
        } catch (_: IOException) {
            Result.retry()
        }
    }
}
