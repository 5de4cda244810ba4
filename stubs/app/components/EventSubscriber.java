// Stand-in for Firebase's event Subscriber (package name kept, as the code uses it; no registry
// serves Firebase).
package app.components;

import java.util.concurrent.Executor;

public interface EventSubscriber {
    <T> void subscribe(Class<T> type, Executor executor, Handler<? super T> handler);

    interface Handler<T> {
        void handle(T event);
    }
}
