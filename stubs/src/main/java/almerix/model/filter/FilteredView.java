// Stand-in for the filter model library (almerix.model): the dynamic proxies behind filtered matches and events.
package almerix.model.filter;

import com.google.common.base.Suppliers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.ClassUtils;

import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.feed.api.ISnapshot;
import almerix.model.IDataFilter;

/**
 * A proxy over all interfaces of a match (plus {@link FilterableMatch}) or of an event, whose children are only the
 * passing ones; the interfaces' default methods run on the proxy, everything else is answered by the original. Children are judged once, on first use.
 */
final class FilteredView implements InvocationHandler {

    private static final ClassValue<Class<?>[]> INTERFACES = new ClassValue<>() {
        @Override
        protected Class<?>[] computeValue(Class<?> type) {
            Set<Class<?>> all = new LinkedHashSet<>(ClassUtils.getAllInterfaces(type));
            if (IBetMatch.class.isAssignableFrom(type)) {
                all.add(FilterableMatch.class);
            }
            return all.toArray(new Class<?>[0]);
        }
    };

    private final Object original;
    /** [passing children (wrapped), failing children (as they are)] */
    private final Supplier<List<List<Object>>> children;

    private FilteredView(Object original, Supplier<List<List<Object>>> children) {
        this.original = original;
        this.children = Suppliers.memoize(children::get);
    }

    /** Splits items into [passing, wrapped by {@code wrap}; failing]. */
    static <T> List<List<Object>> split(Collection<? extends T> items, Predicate<T> passes, Function<T, Object> wrap) {
        List<Object> passed = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        for (T item : items) {
            if (passes.test(item)) {
                passed.add(wrap.apply(item));
            } else {
                failed.add(item);
            }
        }
        return List.of(Collections.unmodifiableList(passed), Collections.unmodifiableList(failed));
    }

    @SuppressWarnings("unchecked")
    static <M extends IBetMatch> M match(M match, IDataFilter filter, ISnapshot<?> snapshot) {
        return (M) proxy(match, () -> split(match.events(), (IBetEvent e) -> filter.isPassed(e, snapshot),
                e -> event(e, filter, snapshot)));
    }

    private static Object event(IBetEvent event, IDataFilter filter, ISnapshot<?> snapshot) {
        return proxy(event, () -> split(event.records(), (IBetRecord r) -> filter.isPassed(r, snapshot), r -> r));
    }

    private static Object proxy(Object original, Supplier<List<List<Object>>> children) {
        Class<?> type = original.getClass();
        return Proxy.newProxyInstance(type.getClassLoader(), INTERFACES.get(type), new FilteredView(original, children));
    }

    private List<Object> passed() {
        return children.get().get(0);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        int n = args == null ? 0 : args.length;
        switch (method.getName() + n) {
            case "events0":
            case "records0":
                return passed();
            case "unEvents0":
                return children.get().get(1);
            case "getOriginal0":
                return original;
            default:
                if (method.isDefault()) {
                    // the feed interfaces' own lookups (event(id), record(...), ...), run over the filtered children
                    return InvocationHandler.invokeDefault(proxy, method, args);
                }
                try {
                    return method.invoke(original, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
        }
    }
}
