// Stand-in: the minified Task type of this build. It wraps a real play-services Task (served) and takes
// every listener spelling the app passes; listeners run on the main thread, as the real ones do.
package c.a.b.b.h;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public class k<TResult> extends Task<TResult> {
    private final Task<TResult> task;

    public k(Task<TResult> task) {
        this.task = task;
    }

    /** A task that completes with the result, or fails with the exception when it is not null. */
    public static <T> k<T> of(T result, Exception failure) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        if (failure != null) {
            source.setException(failure);
        } else {
            source.setResult(result);
        }
        return new k<>(source.getTask());
    }

    public k<TResult> a(g_2<? super TResult> listener) {
        task.addOnSuccessListener(listener::a);
        return this;
    }

    public k<TResult> a(OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(listener::onSuccess);
        return this;
    }

    public k<TResult> a(com.google.android.gms.tasks.OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public k<TResult> a(f_2 listener) {
        task.addOnFailureListener(listener::a);
        return this;
    }

    public k<TResult> a(OnFailureListener listener) {
        task.addOnFailureListener(listener::onFailure);
        return this;
    }

    public k<TResult> a(e_2<TResult> listener) {
        task.addOnCompleteListener(done -> listener.a(this));
        return this;
    }

    public TResult b() {
        return getResult();
    }

    public boolean e() {
        return isSuccessful();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TResult getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public k<TResult> addOnSuccessListener(com.google.android.gms.tasks.OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public k<TResult> addOnSuccessListener(Executor executor, com.google.android.gms.tasks.OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public k<TResult> addOnSuccessListener(Activity activity, com.google.android.gms.tasks.OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public k<TResult> addOnFailureListener(com.google.android.gms.tasks.OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public k<TResult> addOnFailureListener(Executor executor, com.google.android.gms.tasks.OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public k<TResult> addOnFailureListener(Activity activity, com.google.android.gms.tasks.OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public k<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        task.addOnCompleteListener(done -> listener.onComplete(this));
        return this;
    }

    @Override
    public k<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        task.addOnCompleteListener(activity, done -> listener.onComplete(this));
        return this;
    }
}
