/*
 * Declares an empty class with no constants or members.
 */
package br.com.zenmeren.me.totem.airmenu.burguerking;

public class BKConstants {
}
