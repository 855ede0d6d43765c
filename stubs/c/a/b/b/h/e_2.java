// Stand-in: the minified name of play-services-tasks' OnCompleteListener in this build.
package c.a.b.b.h;

public interface e_2<TResult> {
    void a(k<TResult> task);
}
