/*
 * Holds the eight identity and scheduling values a Slice reports. The constructor sets them once
 * and the accessors return them unchanged, so subclasses only pass them up and supply the rest of
 * the Slice work. cancel and prefetch get do-nothing defaults that subclasses may override.
 */
package com.qualeren.metalboxlauncher;

/** 通用 Slice 基类，提供常用字段存储与默认实现。 */
public abstract class AbstractSlice implements Slice {
    private final String jobKey;
    private final String debugName;
    private final String moduleId;
    private final String kind;
    private final String source;
    private final int earliestFrame;
    private final int priority;
    private final long estimatedCostNs;

    /**
     * Nothing is checked or copied: null strings, negative frames or priorities and any cost are
     * stored as given and returned by the getters.
     */
    protected AbstractSlice(String jobKey,
                            String debugName,
                            String moduleId,
                            String kind,
                            String source,
                            int earliestFrame,
                            int priority,
                            long estimatedCostNs) {
        this.jobKey = jobKey;
        this.debugName = debugName;
        this.moduleId = moduleId;
        this.kind = kind;
        this.source = source;
        this.earliestFrame = earliestFrame;
        this.priority = priority;
        this.estimatedCostNs = estimatedCostNs;
    }

    @Override
    public String jobKey() {
        return jobKey;
    }

    @Override
    public String debugName() {
        return debugName;
    }

    @Override
    public String moduleId() {
        return moduleId;
    }

    @Override
    public String kind() {
        return kind;
    }

    @Override
    public String source() {
        return source;
    }

    @Override
    public int earliestFrame() {
        return earliestFrame;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public long estimatedCostNs() {
        return estimatedCostNs;
    }

    @Override
    public void cancel(int generation) {
        // 默认无需额外处理，子类可覆写。
    }

    /**
     * Returning true every time means a slice that keeps this default never reports a failed
     * prefetch.
     */
    @Override
    public boolean prefetch(FrameContext ctx) {
        // 默认不做预取，返回 true 表示后续执行正常。
        return true;
    }
}
