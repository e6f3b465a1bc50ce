package com.drarenor.app.data;

/**
 * 资料操作设定类别产生器
 * 
 * @deprecated 直接使用 DWDataSetOperationOption 设定 Option
 */
@Deprecated
public class DWDataSetOperationOptionBuilder {
}
