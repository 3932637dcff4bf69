/*
 * Serializable holder of a user's id and type, kept in Redis as JSON for each login token.
 */
package com.lx.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String userType;
}
