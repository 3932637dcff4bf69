/*
 * A tk.mybatis mapper for LxJobTask, found by LXJob's @MapperScan, that provides the generic
 * single-table operations and list insert.
 */
package com.lx.utils.job;

import org.springframework.stereotype.Repository;

import tk.mybatis.mapper.additional.insert.InsertListMapper;
import tk.mybatis.mapper.common.Mapper;

@Repository
public interface LxJobTaskDao extends Mapper<LxJobTask>, InsertListMapper<LxJobTask> {

}
