// Stand-in: the minified name of play-services-tasks' OnSuccessListener in this build (not served under
// this name); the tasks of the stand-ins call it.
package c.a.b.b.h;

public interface g_2<TResult> {
    void a(TResult result);
}
