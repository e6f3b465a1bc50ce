/*
 * Provides the DdlApplicationRunner bean and is ordered before the MyBatis-Plus
 * auto-configuration. It builds the runner from whatever IDdl beans the context holds.
 */
package com.drarenor.app.dao.mybatis.config;

import com.baomidou.mybatisplus.autoconfigure.DdlApplicationRunner;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration;
import com.baomidou.mybatisplus.extension.ddl.IDdl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ObjectUtils;

@Configuration
@AutoConfigureBefore(MybatisPlusAutoConfiguration.class)
public class DdlApplicationRunnerAutoConfiguration {
    
    @Bean
	public DdlApplicationRunner ddlApplicationRunner(@Autowired(required = false) List<IDdl> ddlList) {
    	 
    	// ObjectUtils.isEmpty is true for both null and an empty list, so the runner always
    	// receives a non-null list.
    	if (ObjectUtils.isEmpty(ddlList)) {
    		return new DdlApplicationRunner(new ArrayList<>());
    	}
    	
		return new DdlApplicationRunner(ddlList);
	}
}
