/*
 * Tests ApiCallbackTask, which runs a RemoteCall on a connection's client and completes a
 * TaskSource, and ApiDisconnectTask, which removes a listener from a connection. Failures surface
 * on the task: a status becomes a StatusException or ResolvableStatusException, and remote or
 * runtime exceptions fail the task. A DeadObjectException escapes doExecute instead. notifyResult
 * is checked to record the task source in a dispatch map until the task completes.
 */
package app.transaction.callback

import android.app.PendingIntent
import android.content.Intent
import android.os.DeadObjectException
import android.os.RemoteException
import api.ResolvableStatusException
import api.StatusException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import dispatch.DispatchCallback
import errors.ExceptionMapper
import feature.Feature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tasks.TaskSource

@RunWith(RobolectricTestRunner::class)
class ApiTasksTest {
    private val source = TaskSource()

    /**
     * The remote call is wrapped in a nested RegistrationMethods with one required Feature. Mode
     * and auto-resolve are the only settings the tests vary.
     */
    private fun task(mode: Int = 0, autoResolve: Boolean = false, source: TaskSource = this.source, call: RemoteCall) =
        ApiCallbackTask(mode, RegistrationMethods(RegistrationMethods(call, null, false), arrayOf(Feature()), autoResolve), source, ExceptionMapper())

    @Test
    fun callbackTaskRunsTheRemoteCallOnTheClientAndCompletesItsTask() {
        val client = Any()
        // The remote call receives the connection's client and the task source, and here completes
        // the task with that client.
        task { c, s -> s.task.trySetResult(c) }.doExecute(ApiConnection(client))
        assertSame(client, source.task.result)
    }

    @Test
    fun statusFailuresBecomeStatusExceptionsResolvableWhenTheStatusHasAResolution() {
        task { _, _ -> }.onStatusFailure(Status(CommonStatusCodes.NETWORK_ERROR, "offline"))
        assertEquals(StatusException::class.java, source.task.exception.javaClass)
        val resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val resolvable = TaskSource()
        // RESOLUTION_REQUIRED with a PendingIntent gives a status that has a resolution, which
        // selects the resolvable subclass. The plain network error above does not.
        task(source = resolvable) { _, _ -> }.onStatusFailure(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "sign in", resolution))
        assertTrue(resolvable.task.exception is ResolvableStatusException)
    }

    @Test
    fun remoteAndRuntimeFailuresFailTheTaskAndADeadObjectIsRethrown() {
        task { _, _ -> throw RemoteException("down") }.doExecute(ApiConnection(null))
        // A RemoteException is reported as a StatusException carrying REMOTE_EXCEPTION. An
        // IllegalStateException instead reaches the task as the same instance.
        assertEquals(CommonStatusCodes.REMOTE_EXCEPTION, (source.task.exception as StatusException).status.statusCode)
        val failure = IllegalStateException("broken")
        val runtime = TaskSource()
        task(source = runtime) { _, _ -> throw failure }.doExecute(ApiConnection(null))
        assertSame(failure, runtime.task.exception)
        assertThrows(DeadObjectException::class.java) { task { _, _ -> throw DeadObjectException() }.doExecute(ApiConnection(null)) }
    }

    @Test
    fun notifyResultRecordsTheTaskUntilItCompletes() {
        val recorded = HashMap<Any, Boolean>()
        val task = task { _, s -> s.task.trySetResult("done") }
        // The DispatchCallback's target is null and its payload is the map. The task source is
        // recorded there, mapped to the flag true, and completing the task removes it.
        task.notifyResult(DispatchCallback(null, recorded, 0, false), true)
        assertEquals(mapOf(source to true), recorded)
        task.doExecute(ApiConnection(null))
        assertEquals(mapOf<Any, Boolean>(), recorded)
    }

    @Test
    fun mode2WithAutoResolveIsRefused() {
        // The constructor refuses mode 2 combined with auto-resolve.
        assertThrows(IllegalArgumentException::class.java) { task(2, true) { _, _ -> } }
    }

    @Test
    fun disconnectRemovesTheNullKeyListenerAndCompletesWithFalse() {
        // The listener is stored under the null key. Disconnecting removes it even though a fresh
        // ListenerKey is passed, and the task completes with false.
        val connection = ApiConnection(null).apply { listeners[null] = ListenerHolder() }
        ApiDisconnectTask(ListenerKey(), source).doExecute(connection)
        assertEquals(mapOf<ListenerKey, ListenerHolder>(), connection.listeners)
        assertEquals(false, source.task.result)
    }

    @Test
    fun disconnectFailuresAreReportedOnTheTask() {
        // A null connection fails inside doExecute. The NullPointerException lands on the task
        // rather than being thrown.
        ApiDisconnectTask(ListenerKey(), source).doExecute(null)
        assertTrue(source.task.exception is NullPointerException)
    }
}
