/*
 * Sends one plain-text mail through a new JavaMailSenderImpl per call, logging in as the sender.
 * Host and port come from OS properties, so the Spring context must be set first.
 */
package com.lx.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class EmailUtil {

    private static final Logger log = LoggerFactory.getLogger(EmailUtil.class);

    /**
     * 发送纯文本邮件, 服务器取 email.smtpHost (默认 smtp.+发件人域名) 与 email.smtpPort (默认25); 失败只记录日志
     */
    public static void sendEmail(String from, String password, String subject, String content, String... to) {
        try {
            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost(OS.getProperty("email.smtpHost", "smtp." + from.substring(from.indexOf('@') + 1)));
            sender.setPort(Integer.parseInt(OS.getProperty("email.smtpPort", "25")));
            sender.setUsername(from);
            sender.setPassword(password);
            sender.setDefaultEncoding("UTF-8");
            SimpleMailMessage message = new SimpleMailMessage();
            message.setFrom(from);
            message.setTo(to);
            message.setSubject(subject);
            message.setText(content);
            sender.send(message);
        } catch (Exception e) {
            log.error("发送邮件失败!", e);
        }
    }
}
