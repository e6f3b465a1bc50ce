/*
 * Keeps DWModuleClassLoader's current module in step with nested service calls on each thread.
 * Every invocation hook comes in two forms, one keyed by service location info and one by a
 * request header. beforeInvoke pushes the module to return to onto a per-thread stack, onInvoke
 * switches to the target module, and afterInvoke pops and restores it. Each before call is
 * expected to be paired with an after call on the same thread.
 */
package com.drarenor.app.module;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWServiceInvocationProcessor;
import com.drarenor.app.service.DWServiceLocationInfo;

import java.util.Stack;

public class DWModuleServiceInvocationProcessor implements DWServiceInvocationProcessor {
    // Per-thread stack of module names, restored after each invocation
    private static ThreadLocal<Stack<String>> _currentModuleNames = new ThreadLocal<>();

    @Override
    public void beforeInvoke(DWServiceLocationInfo locationInfo) {
        String moduleName = DWModuleClassLoader.getCurrentModuleName();
        Stack<String> currentModuleNames = _currentModuleNames.get();
        if (currentModuleNames == null) {
            currentModuleNames = new Stack<>();
        }
        // If no module is current, the target group is pushed as the one to restore. For example,
        // a thread in module "A" calling group "B" pushes "A", runs in "B", then goes back to "A".
        currentModuleNames.push(moduleName == null ? locationInfo.getGroup() : moduleName);
        _currentModuleNames.set(currentModuleNames);
    }

    @Override
    public void onInvoke(DWMethod method, Object service, DWServiceLocationInfo locationInfo) {
        DWModuleClassLoader.setCurrentModuleName(locationInfo.getGroup());
    }

    @Override
    public void afterInvoke(DWMethod method, Object service, DWServiceLocationInfo locationInfo) {
        Stack<String> currentModuleNames = _currentModuleNames.get();
        // If afterInvoke runs with no stack on this thread, the target group becomes the name to
        // restore.
        if (currentModuleNames == null) {
            currentModuleNames = new Stack<>();
            currentModuleNames.push(locationInfo.getGroup());
        }
        String currentModuleName = currentModuleNames.pop();
        DWModuleClassLoader.setCurrentModuleName(currentModuleName);
        // The popped name is pushed back when the stack would be left empty. A stack of ["A"]
        // therefore stays ["A"], and an unpaired later afterInvoke still restores "A".
        if (currentModuleNames.empty()) {
            currentModuleNames.push(currentModuleName);
        }
        _currentModuleNames.set(currentModuleNames);
    }

    @Override
    public void beforeInvoke(DWHeader header, DWMethod method) {
        String moduleName = DWModuleClassLoader.getCurrentModuleName();
        // Unlike the location-based overload, this one switches the current module here already
        // when none is set.
        DWModuleClassLoader.setCurrentModuleName(moduleName == null ? header.getModuleName() : moduleName);

        Stack<String> currentModuleNames = _currentModuleNames.get();
        if (currentModuleNames == null) {
            currentModuleNames = new Stack<>();
        }
        currentModuleNames.push(moduleName == null ? header.getModuleName() : moduleName);
        _currentModuleNames.set(currentModuleNames);
    }

    @Override
    public void onInvoke(DWHeader header, DWMethod method, Object service) {
        DWModuleClassLoader.setCurrentModuleName(header.getModuleName());
    }

    @Override
    public void afterInvoke(DWHeader header, DWMethod method, Object service) {
        Stack<String> currentModuleNames = _currentModuleNames.get();
        if (currentModuleNames == null) {
            currentModuleNames = new Stack<>();
            currentModuleNames.push(header.getModuleName());
        }
        String currentModuleName = currentModuleNames.pop();
        DWModuleClassLoader.setCurrentModuleName(currentModuleName);
        // This keeps the same bottom entry as in the location-based afterInvoke.
        if (currentModuleNames.empty()) {
            currentModuleNames.push(currentModuleName);
        }
        _currentModuleNames.set(currentModuleNames);
    }
}
