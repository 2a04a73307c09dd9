// Stand-in for the Bukkit API: hands each event to the registered listeners' @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<Listener, JavaPlugin> listeners = new ConcurrentHashMap<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.put(listener, plugin); }
    public void disablePlugin(JavaPlugin plugin) { listeners.values().removeIf(plugin::equals); }

    /**
     * Priority is ignored, and a handler's exception escapes to the caller, where Bukkit would log
     * it.
     */
    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners.keySet()) for (Method m : listener.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) m.invoke(listener, event);
    }
}
