package com.drarenor.resource.simplified.utils.replacer;

/**
 * 一次替换的内容: 参数(目标路径或文件、扩展名、排除的文件名), 与相对路径 "./" 的基准文件夹.
 */
public class DWReplacementContext {

    private String[] arguments;

    public String[] getArguments() {
        return arguments;
    }

    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }

    /**
     * @return "./" 开头的目标路径所依据的文件夹; null 时目标路径依工作目录
     */
    public String customBaseDir() {
        return null;
    }
}
