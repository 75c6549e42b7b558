/*
 * Abstract subtype of MessagePlugin with no members of its own; it is the type the registration
 * entry points accept.
 */
package com.alibaba.wukong.auth;

public abstract class MessagePluginBase extends MessagePlugin {
}
