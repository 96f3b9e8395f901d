/*
 * Lifecycle phases a platform session is driven through; PlatformProvider.start runs CONST, then
 * INIT.
 */
package melnovia.common;

public enum LifeCycle {

    /** 会话刚打开，常量阶段 */
    CONST,

    /** 初始化阶段 */
    INIT
}
