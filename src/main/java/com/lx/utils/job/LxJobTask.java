/*
 * Maps one row of table lx_job_task. Lombok generates accessors with chained setters, a builder
 * and both constructors. isEnabled and isOpen hold "1" or "0", and LXJob schedules a row only when
 * both are "1". taskCycle is handed to addCronTask as a cron expression, className is resolved
 * through OS.getBean, methodName must name a no-argument method, and email may list several
 * addresses separated by commas.
 */
package com.lx.utils.job;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@ApiModel(value = "定时任务实体类")
@Table(name = "lx_job_task")
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LxJobTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 定时任务主键
     */
    @Id
    @Column(name = "ljt_id")
    @ApiModelProperty(value = "定时任务主键")
    private String ljtId;

    /**
     * 任务名称
     */
    @Column(name = "task_name")
    @ApiModelProperty(value = "任务名称")
    private String taskName;

    /**
     * 任务周期
     */
    @Column(name = "task_cycle")
    @ApiModelProperty(value = "任务周期")
    private String taskCycle;

    /**
     * 类名
     */
    @Column(name = "class_name")
    @ApiModelProperty(value = "类名")
    private String className;

    /**
     * 方法名
     */
    @Column(name = "method_name")
    @ApiModelProperty(value = "方法名")
    private String methodName;

    /**
     * 通知邮箱
     */
    @Column(name = "email")
    @ApiModelProperty(value = "通知邮箱")
    private String email;

    /**
     * 添加人
     */
    @Column(name = "add_user")
    @ApiModelProperty(value = "添加人")
    private String addUser;

    /**
     * 是否有效
     */
    @Column(name = "is_enabled")
    @ApiModelProperty(value = "是否有效")
    private String isEnabled;

    /**
     * 是否启用
     */
    @Column(name = "is_open")
    @ApiModelProperty(value = "是否启用")
    private String isOpen;
}
