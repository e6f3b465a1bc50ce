/*
 * Manages dashboard screens through the injected DWDao. Screen rows live in dw_screen, their units
 * in dw_screen_unit, the default-screen marker in dw_screen_extra, and presets in
 * dw_screen_preset. Write methods build a DWDataSet whose rows carry a "$state" of C (insert), U
 * (update) or D (delete), pass it to dao.execute, and run in a transaction that rolls back on any
 * exception. Reads use DWQueryInfo with cascade options or the raw SQL constants below. getList
 * joins getExtra, getDetail and dataTableToList so that each screen is returned with its units
 * nested. Results are wrapped by DWServiceResultBuilder with the msg001 message, except for post's
 * std-id error.
 */
package com.drarenor.app.dashboard.service.impl;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSQLExecutionResult;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.dashboard.service.IScreenService;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.utils.DWTenantUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ScreenService implements IScreenService {
	/**
	 * Every query and write in this class goes through this DAO; the qualifier selects the bean
	 * named dw-dao.
	 */
	@Autowired
	@Qualifier("dw-dao")
	private DWDao dao;

	/**
	 * Resolves the msg001 and msg011 result texts; every call passes no arguments and a null
	 * locale.
	 */
	@Autowired
	private MessageSource messageSource;



	private static final String KEY_PARAMS = "params";

	private static final String KEY_MESSAGE_001 = "msg001";

	/**
	 * Appended to a field name for argument errors, giving for example "screen_id is not
	 * existed!".
	 */
	private static final String MESSAGE_NOT_EXISTED = " is not existed!";

	private static final String SQL_KEYWORD_WHERE = " where ";

	//关于租户的属性标签
	private static final String TAG_TENANT_SID = DWTenantUtils.getTenantTagByColumnName();

	//关于忽略租户的属性标签
	private static final String TAG_IGNORE_TENANT_SID = DWTenantUtils.getTenantIgnoreTagByColumnName();
	// ----------------------------------------------------------------------------
	// 数据表的名称

	private static final String TABLE_MASTER = "dw_screen";

	private static final String TABLE_DETAIL = "dw_screen_unit";

	private static final String TABLE_EXTRA = "dw_screen_extra";

	private static final String TABLE_PRESET = "dw_screen_preset";
	// ----------------------------------------------------------------------------
	// 画面参数相关
	private static final String PARAM_SCREEN = "dw_screen";

	private static final String SCREEN_ID = "screen_id";

	private static final String SCREEN_NAME = "screen_name";

	private static final String SCREEN_MODIFY_DATE = "modify_date";

	private static final String SCREEN_TYPE = "screen_type";

	/**
	 * Screens of this type get a caller-supplied id in post, and get reads them with tenant
	 * filtering turned off.
	 */
	private static final String KEY_SCREEN_TYPE_STD = "std";

	// ----------------------------------------------------------------------------
	private static final String PARAM_UNIT = "dw_screen_unit";

	private static final String UNIT_ID = "unit_id";

	private static final String UNIT_NAME = "unit_name";

	/**
	 * A unit's chain_id holds the screen_id of a screen it links to; delete nulls it and
	 * getRelation searches on it.
	 */
	private static final String UNIT_CHAIN_ID = "chain_id";

	// ----------------------------------------------------------------------------
	private static final String EXTRA_SCREEN_DEFAULT = "screen_default";

	//预设画面
	private static final String EXTRA_SCREEN_DEFAULT_VALUE = "Y";

	private static final String EXTRA_SCREEN_NOT_DEFAULT_VALUE = "N";



	private static final String PARAM_PRE_SET = "dw_screen_preset";

	// ----------------------------------------------------------------------------

	private static final String SQL_SCREEN_SERVICE_DELETE_UNITS_BY_SCREEN = " delete from " + PARAM_UNIT
			+ " where " + SCREEN_ID + " = ? " + TAG_TENANT_SID + " ";

	/**
	 * Removes every default-screen row for the tenant; putDefault runs it before setting a new
	 * default.
	 */
	private static final String SQL_SCREEN_SERVICE_DELETE_SCREEN_OF_DEFAULT = " delete from " + TABLE_EXTRA
			+ " where " + EXTRA_SCREEN_DEFAULT + "= 'Y' " + TAG_TENANT_SID + " ";

	/**
	 * Joins units to their owning screens for units chained to the given screen id, using the
	 * ignore-tenant tag so that links from any tenant are returned.
	 */
	private static final String SQL_SCREEN_SERVICE_SELECT_SCREEN_OF_CHAIN_ID = " select screen."
			+ SCREEN_NAME + ", screen." + SCREEN_TYPE + ", unit." + SCREEN_ID + ", unit." + UNIT_NAME + ", unit."
			+ UNIT_ID + " from " + PARAM_UNIT + " as unit, " + PARAM_SCREEN + " as screen " + " where unit."
			+ SCREEN_ID + " = screen." + SCREEN_ID + " and unit." + UNIT_CHAIN_ID + " =  ? " + TAG_IGNORE_TENANT_SID + " ";

	/**
	 * Breaks the links of units that point at a screen about to disappear by nulling their
	 * chain_id.
	 */
	private static final String SQL_SCREEN_SERVICE_UPDATE_CHAIN_OF_UNIT = " update " + PARAM_UNIT
			+ " set " + UNIT_CHAIN_ID + " = null  where " + UNIT_CHAIN_ID + " = ? " + TAG_TENANT_SID + " ";

	/**
	 * Lists screens newest first by modify_date; the tenant tag is followed by an OR on
	 * screen_type 'std' so that standard screens are listed too.
	 */
	private static final String SQL_SCREEN_SERVICE_SELECT_SCREEN = " select * from " + PARAM_SCREEN + " where 1=1 "
			+ TAG_TENANT_SID + " or " + SCREEN_TYPE + " = '" + KEY_SCREEN_TYPE_STD + "'  ORDER BY "
			+ SCREEN_MODIFY_DATE + " desc ";

	// ----------------------------------------------------------------------------

	/* 新增一个画面,保存到dw_screen表中;一个画面可以有多个组件,保存到dw_screen_unit表中 */
	@Override
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	// 上传json格式为{"dw_screen":{"screen_name":"测试","screen_type":"PATH","app_id":"CRM"},"dw_screen_unit":
	// [{"unit_name":"test","which_screen":"PATH","file_name":"ddddd"}]}
	public Object post(Object params) throws Exception {
		// 检查参数是否为null
        checkParam(params);
		// The body must contain a dw_screen map, which becomes the screen row; units are optional
		// under dw_screen_unit.
		Map<String, Object> paramsMap = (Map<String, Object>) params;
		Map<String, Object> screenMap = (Map<String, Object>) paramsMap.get(PARAM_SCREEN);
		// Requires screen_type to be present as a key in the screen map before any id is chosen.
		checkParam(screenMap, "post"); // 参数非空效验
		// Marks the screen row for insertion when dao.execute runs.
		screenMap.put("$state", "C");

		//判断画面类型screen_type，当非std时，由系统生成screen_id；当type为std的时候，由用户指定screen_id
		String screenId = "";
		String screenType = (String) screenMap.get(SCREEN_TYPE);

		// Any type other than std, including a missing type value, gets a generated UUID id, for
		// example "PATH" receives a 36-character random id.
		if (!KEY_SCREEN_TYPE_STD.equals(screenType)) {
			screenId = this.genScreenId();
		} else {
			Object screenIdObj = screenMap.get(SCREEN_ID);

			if (screenIdObj != null) {
				screenId = (String) screenMap.get(SCREEN_ID);
			}

			// A std screen with no id, or with an id like "  ", gets a failure result built from
			// msg011, and nothing is written.
			if (StringUtils.isBlank(screenId)) {
				return DWServiceResultBuilder.build(false, messageSource.getMessage("msg011", null, null),
						"screen_id format error when screen_type is 'std'");
			}
		}

		// Stores the final id back into the map so that units lacking their own screen_id can
		// reuse it below.
		screenMap.put(SCREEN_ID, screenId);
		DWDataSet dataset = new DWDataSet();
		DWDataTable screenDWTable = dataset.newTable(PARAM_SCREEN);
		screenDWTable.newRow(screenMap);

		if (paramsMap.containsKey(PARAM_UNIT)) {
			DWDataTable unitDWTable = dataset.newTable(PARAM_UNIT);
			List<Map<String, Object>> unitListMap = (List<Map<String, Object>>) paramsMap.get(PARAM_UNIT);

			for (Map<String, Object> unitMap : unitListMap) {
				// Units that already name a screen_id keep it; only units without one are attached
				// to the new screen.
				if (!unitMap.containsKey(SCREEN_ID)) {
					unitMap.put(SCREEN_ID, screenId);
				}

				DWDataRow unitRow = unitDWTable.newRow(unitMap);
				unitRow.set("$state", "C");

			}
		}

		// A single execute inserts the screen and all its units inside the surrounding
		// transaction.
		DWSQLExecutionResult result = dao.execute(dataset);
		return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), result);

	}

	// ----------------------------------------------------------------------------

	/* 修改一个画面 */
	// 上传json格式为{"dw_screen":{"screen_name":"测试","screen_type":"PATH","app_id":"CRM","screen_id":"E10000}
	// ,"dw_screen_unit":[{"unit_name":"test","which_screen":"PATH","file_name":"ddddd"}]}
	@Override
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object put(Object params) throws Exception {
		// 检查参数是否为null
        checkParam(params);
		Map<String, Object> paramsMap = (Map<String, Object>) params;
		Map<String, Object> screenMap = (Map<String, Object>) paramsMap.get(PARAM_SCREEN);

		// Holds the id of the screen being updated; without screen_id in the screen map, an
		// argument exception is thrown instead.
		Object screenId = "";

		if (screenMap.containsKey(SCREEN_ID)) {
			screenId = screenMap.get(SCREEN_ID);
			LocalDateTime modifyDateTime = LocalDateTime.now();
			// Every update stamps modify_date with the current time, which drives the newest-first
			// order of getList.
			screenMap.put(SCREEN_MODIFY_DATE, modifyDateTime);

			DWDataSet dataset = new DWDataSet();
			DWDataTable screenDWTable = dataset.newTable(PARAM_SCREEN);
			DWDataRow screenRow = screenDWTable.newRow(screenMap);
			screenRow.set("$state", "U");

			if (paramsMap.containsKey(PARAM_UNIT)) {
				DWDataTable unitDWTable = dataset.newTable(PARAM_UNIT);
				// 先删除画面原有的组件,再重新新增
				dao.update(SQL_SCREEN_SERVICE_DELETE_UNITS_BY_SCREEN, new Object[] { screenId });
				List<Map<String, Object>> unitListMap = (List<Map<String, Object>>) paramsMap.get(PARAM_UNIT);

				for (Map<String, Object> unitMap : unitListMap) {
					DWDataRow unitRow = unitDWTable.newRow(unitMap);
					// Unlike post, each unit is forced onto this screen's id, overriding any
					// screen_id it carried.
					unitRow.set(SCREEN_ID, screenId);
					unitRow.set("$state", "C");
				}
			}

			DWSQLExecutionResult result = dao.execute(dataset);
			return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), result);

		} else {
			throw new DWArgumentException("screen_id", SCREEN_ID + MESSAGE_NOT_EXISTED);
		}
	}

	// ----------------------------------------------------------------------------
	/*删除一个画面*/
	// 参数里含有screen_id
	@Override
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object delete(Object params) throws Exception {
		// 检查参数是否为null
        checkParam(params);
		// Stays empty when no screen_id is given, so a call without an id still reports success
		// and deletes nothing.
		DWSQLExecutionResult result = new DWSQLExecutionResult();
		Map<String, Object> paramsMap = (Map<String, Object>) params;
		if(paramsMap.containsKey(SCREEN_ID)) {
                Object screenId = paramsMap.get(SCREEN_ID);

                //封装画面的方法(PARAM_SCREEN里栏位赋值,关联删除明细表里内容
                DWDataSet dataset = new DWDataSet();
                DWDataTable screenDWTable = dataset.newTable(PARAM_SCREEN);
                screenDWTable.newRow().set(SCREEN_ID,screenId).set("$state", "D");
                DWDataSetOperationOption option = new DWDataSetOperationOption();
                // Deleting the screen row also deletes its units and its dw_screen_extra rows, so
                // a default marker for this screen disappears with it. The chain update that
                // follows then detaches other units that linked to this screen.
                option.addCascadeDeleting(PARAM_SCREEN, PARAM_UNIT);
                option.addCascadeDeleting(PARAM_SCREEN, TABLE_EXTRA);
                result = dao.execute(dataset, option);
                // 清除其他组件对该画面的关联
                dao.update(SQL_SCREEN_SERVICE_UPDATE_CHAIN_OF_UNIT, new Object[]{screenId});
		}

		 return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), result);

	}

	// ----------------------------------------------------------------------------
	/*查询画面列表信息：dw_screen和dw_screen_unit间一对多的关联查询*/
	@Override
	public Object getList() throws Exception { // 没有参数
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> resultMaster = new ArrayList<Map<String, Object>>();

		// 取dw_screen中所有值
		List<Map<String, Object>> dwScreenResult = dao.select(SQL_SCREEN_SERVICE_SELECT_SCREEN, new Object[] {});

		// With no screens, the result still contains dw_screen mapped to an empty list.
		if ((dwScreenResult != null) && !dwScreenResult.isEmpty()) {
            /*
            * 获取默认值
            * 先取dw_screen_extra中的数据集,只取第一条记录的screen_id作为默认画面
            * */
			DWDataSet datasetExtra = getExtra();
			// Only the first extra row counts as the default screen, whether or not more rows
			// exist.
			DWDataRowCollection rowCollect = datasetExtra.getTable(TABLE_EXTRA).getRows();

			String screenIdDefault = "";
			String screenIdMaster = "";

			// With no extra rows, the default id stays "" and no screen matches it, so every
			// screen is flagged N.
			if (rowCollect.size() > 0) {
				DWDataRow defaultrow = rowCollect.get(0);
				screenIdDefault = (String) defaultrow.get(SCREEN_ID);
			}

			List<Map<String, Object>> detailRowList = new ArrayList<Map<String, Object>>();

			for (Map<String, Object> masterRow : dwScreenResult) {
				Map<String, Object> resultDetail = new HashMap<String, Object>();
				// Each screen is flagged Y only if its id equals the default id; for example, with
				// default "A" and screens A and B, A gets Y and B gets N.
				screenIdMaster = (String) masterRow.get(SCREEN_ID);

                /*
                * 这里是将head表(画面信息)与子表数据进行合并,没法返回DataSet给前端
                * */
				if (screenIdDefault != null) {
					if (screenIdMaster.equals(screenIdDefault)) {
						masterRow.put(EXTRA_SCREEN_DEFAULT, "Y");
					} else {
						masterRow.put(EXTRA_SCREEN_DEFAULT, "N");
					}
				} else {
					masterRow.put(EXTRA_SCREEN_DEFAULT, "N");
				}

				// Issues one unit query per screen, so the cost grows with the number of screens.
				DWDataSet dwScreenDetailResult = getDetail(screenIdMaster);
				DWDataRowCollection tempScreenDetail = dwScreenDetailResult.getTable(TABLE_DETAIL).getRows();

				detailRowList = dataTableToList(tempScreenDetail);

				resultDetail.put(PARAM_UNIT, detailRowList);
				// The units are nested under child.dw_screen_unit because a DWDataSet cannot carry
				// this merged shape to the caller.
				masterRow.put("child", resultDetail);

				resultMaster.add(masterRow);
			}

		}

		result.put(PARAM_SCREEN, resultMaster);

		return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), result);

	}

	// ----------------------------------------------------------------------------

	/*设置默认画面,*/
	@Override
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object putDefault(Object params) throws Exception {
        DWSQLExecutionResult result = new DWSQLExecutionResult();
        Map<String, Object> paramsMap;

        // A null argument is treated like an empty map, which means the default is only cleared.
        if (params == null) {
            paramsMap = new HashMap<String, Object>();
        } else {
            paramsMap = (Map<String, Object>) params;
        }

        // The existing default is always cleared first; i is the number of rows removed.
        int i = dao.update(SQL_SCREEN_SERVICE_DELETE_SCREEN_OF_DEFAULT, new Object[]{});

        // With no parameters, the removed-row count is reported as the generated key of
        // dw_screen_extra instead of an execute result.
        if (paramsMap.size() == 0) {
            // 没有参数时只清除默认画面,返回影响的条数
            List<Object> sqlresult = new ArrayList();
            sqlresult.add(i);
            result.addGeneratedKeys(TABLE_EXTRA,sqlresult);
        } else {
            // Inserts a single extra row holding the requested screen_id; getList later treats the
            // first extra row as the default.
            DWDataSet dataset = new DWDataSet();
            DWDataRow cleanScreenDefaultFlagRow = dataset.newTable(TABLE_EXTRA).newRow();
            cleanScreenDefaultFlagRow.set(SCREEN_ID, paramsMap.get(SCREEN_ID));
            cleanScreenDefaultFlagRow.set("$state", "C");
            result = dao.execute(dataset);
        }

        return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), result);
	}

	// ----------------------------------------------------------------------------
	/*查询一个画面信息,查询画面信息包含组件明细信息*/
	@Override
	public Object get(Object params) throws Exception {
		// 检查参数是否为null
        checkParam(params);
		Map<String, Object> paramsMap = (Map<String, Object>) params;
		String screenType = "";
		// Without screen_id in the parameters, an argument exception is thrown.
		if(paramsMap.containsKey(SCREEN_ID)) {
                Object screenId = paramsMap.get(SCREEN_ID);
                screenType = (String) paramsMap.get(SCREEN_TYPE);
                DWQueryInfo queryInfo = new DWQueryInfo();
                queryInfo.setTableName(PARAM_SCREEN);
                queryInfo.addEqualInfo(SCREEN_ID, screenId);
                DWDataSetOperationOption option = new DWDataSetOperationOption();

                // For std screens, tenant filtering is disabled and screen_type must also match,
                // so a std request cannot return a tenant screen with the same id.
                if (KEY_SCREEN_TYPE_STD.equals(screenType)) {
                    option.setTenantEnabled(false);
                    queryInfo.addEqualInfo(SCREEN_TYPE, screenType);
                }

                // The returned dataset carries the screen together with its units and extra rows.
                option.addCascadeQuery(PARAM_SCREEN, PARAM_UNIT);
                option.addCascadeQuery(PARAM_SCREEN, TABLE_EXTRA);

                DWDataSet dataset = dao.select(queryInfo, option);
                return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), dataset);
		}else{
			throw new DWArgumentException("screen_id", SCREEN_ID + MESSAGE_NOT_EXISTED);
		}
	}

	// ----------------------------------------------------------------------------
	/*查询默认画面*/
	@Override
	public Object getDefault(Object params) throws Exception {
		// 检查参数是否为null
        checkParam(params);
		// The parameters must be non-null but are otherwise ignored; only screen_id is read from
		// rows whose screen_default is Y.
		List<String> selFileds = new ArrayList<String>();
		selFileds.add(SCREEN_ID);

		DWQueryInfo queryInfo = new DWQueryInfo();
		queryInfo.setSelectFields(selFileds); //只查询指定字段的方法
		queryInfo.setTableName(TABLE_EXTRA);
		queryInfo.addEqualInfo(EXTRA_SCREEN_DEFAULT, EXTRA_SCREEN_DEFAULT_VALUE);
		DWDataSet dataset = dao.select(queryInfo);

		DWDataRowCollection rowCollect = dataset.getTable(TABLE_EXTRA).getRows();

		DWDataSet datasetMaster = new DWDataSet();

		// The first default row selects the screen; with none, an empty dataset is returned as a
		// success.
		if (rowCollect.size() > 0) {
			DWDataRow defaultrow = rowCollect.get(0);
			Object screenId = defaultrow.get(SCREEN_ID);
			DWQueryInfo queryInfoMaster = new DWQueryInfo();
			queryInfoMaster.setTableName(TABLE_MASTER);
			queryInfoMaster.addEqualInfo(SCREEN_ID, screenId);
			DWDataSetOperationOption option = new DWDataSetOperationOption();
			option.setTenantEnabled(false); // 不按租户过滤
			option.addCascadeQuery(TABLE_MASTER, PARAM_UNIT);

			datasetMaster = dao.select(queryInfoMaster, option);
		}

		return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), datasetMaster);
	}

	// ----------------------------------------------------------------------------

	/*参数校验*/
	private void checkParam(Object params) throws Exception {
		// Used as a guard by every method that casts its argument to a Map.
		if (params == null) {
			throw new DWArgumentException(KEY_PARAMS, "params is null!");
		}
	}

	/**
	 * For "post", only a Map argument is examined and it must contain a screen_type key; for any
	 * other function name, the check is a plain null test.
	 */
	private void checkParam(Object obj, String function) throws Exception {
		switch(function){
			case "post":
				if (obj instanceof Map<?, ?>){
					Map<String, Object> paramsMap = (Map<String, Object>)obj;
					if(!paramsMap.containsKey("screen_type")){
						throw new DWArgumentException(KEY_PARAMS, "screen_type is missing!");
					}
				}
				break;
			default:
				if (obj == null) {
					throw new DWArgumentException(KEY_PARAMS, "params is null!");
				}

		}
	}


	// ----------------------------------------------------------------------------
	/*查询关联到该画面的组件*/
	@Override
	public Object getRelation(Object params) throws Exception {
		// 检查参数是否为null
		checkParam(params);
		Map<String, Object> paramsMap = (Map<String, Object>) params;

		// A missing screen_id leaves this null, and null is passed as the chain_id bind value.
		Object screenId = null;
		if (paramsMap.containsKey(SCREEN_ID)) {
			screenId = paramsMap.get(SCREEN_ID);
		}

		Map<String,Object> result = new HashMap<>();

		// The rows come back under the "chain" key of the result map.
		Object chain = this.getChainByScreen(screenId);
		result.put("chain", chain);

		return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), result);
	}

	/**
	 * Returns the raw select result of the chain join: screen name and type, plus each linked
	 * unit's screen_id, unit_name and unit_id.
	 */
	public Object getChainByScreen(Object screenId) throws Exception {
        return dao.select(SQL_SCREEN_SERVICE_SELECT_SCREEN_OF_CHAIN_ID, new Object[] {screenId});
    }

	/*查询dw_screen_extra记录*/
	private DWDataSet getExtra() throws Exception {
        // No filter is set, so every dw_screen_extra row visible to the DAO is returned.
        DWQueryInfo queryInfoMaster = new DWQueryInfo();
        queryInfoMaster.setTableName(TABLE_EXTRA);
        return dao.select(queryInfoMaster);
    }

	@Override
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object postPreSet(Object params) throws Exception {
		// 检查参数是否为null
		checkParam(params);
		Map<String, Object> paramsMap = (Map<String, Object>) params;
		// The preset map from the request is marked for insertion and written as one row.
		Map<String, Object> preSetMap = (Map<String, Object>) paramsMap.get(PARAM_PRE_SET);

		DWDataSet dataset = new DWDataSet();
		DWDataTable screenDWTable = dataset.newTable(PARAM_PRE_SET);
		preSetMap.put("$state", "C");
		screenDWTable.newRow(preSetMap);
		DWSQLExecutionResult result = dao.execute(dataset);
		return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), result);

	}

	@Override
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object putPreSet(Object params) throws Exception {
		// 检查参数是否为null
		checkParam(params);
		Map<String, Object> paramsMap = (Map<String, Object>) params;
		Map<String, Object> preSetMap = (Map<String, Object>) paramsMap.get(PARAM_PRE_SET);

		DWDataSet dataset = new DWDataSet();
		DWDataTable screenDWTable = dataset.newTable(PARAM_PRE_SET);
		// Same as postPreSet except that the row is marked U, so the DAO updates an existing
		// preset.
		preSetMap.put("$state", "U");
		screenDWTable.newRow(preSetMap);

		DWSQLExecutionResult result = dao.execute(dataset);
		return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), result);
	}

	@Override
	public Object getPreSet() throws Exception {

		// Returns every preset row with no filter.
		DWQueryInfo queryInfo = new DWQueryInfo();
		queryInfo.setTableName(PARAM_PRE_SET);

		DWDataSet dataset = dao.select(queryInfo);
		return DWServiceResultBuilder.build(true, messageSource.getMessage(KEY_MESSAGE_001, null, null), dataset);

	}

	// 使用随机UUID生成画面编号
    private String genScreenId() {

        String result = "";
        // A random UUID in its canonical 36-character form serves as the screen id.
        UUID uuid = UUID.randomUUID();

        result = uuid.toString();

        return result;
    }

	// ----------------------------------------------------------------------------
	/*查询画面的组件明细*/

	public DWDataSet getDetail(String screenId) throws Exception {

		// Rejects null, empty and whitespace-only ids before querying.
		if (StringUtils.isBlank(screenId)) {
			throw new DWArgumentException(SCREEN_ID, SCREEN_ID + MESSAGE_NOT_EXISTED);
		}

        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.setTableName(TABLE_DETAIL);
        queryInfo.addEqualInfo(SCREEN_ID, screenId);
        DWDataSetOperationOption option = new DWDataSetOperationOption();

        // Tenant filtering is off here, so units of std screens from other tenants still appear in
        // getList.
        option.setTenantEnabled(false);

        return dao.select(queryInfo, option);
	}

	//  ----------------------------------------------------------------------------
	/*行集合到Map列表的转换*/
	public List<Map<String, Object>> dataTableToList(DWDataRowCollection dwDataRowCollection) {

		// Collects each row's data map in iteration order; an empty collection yields an empty
		// list.
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Map<String, Object> rowMap = new HashMap<String, Object>();

		Iterator<DWDataRow> dataRowIt = dwDataRowCollection.iterator();

		while (dataRowIt.hasNext()) {
			DWDataRow dwDataRow = dataRowIt.next();
			rowMap = dwDataRow.getData();
			result.add(rowMap);
		}
		return result;
	}
}
