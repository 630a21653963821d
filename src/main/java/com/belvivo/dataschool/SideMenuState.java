/*
 * Three side-menu states: hidden, shown on the left, or shown on the right.
 */
package com.belvivo.dataschool;

/**
* 菜单状态
*/
enum SideMenuState {
	GONE,
	LEFT_VISIBLE,
	RIGHT_VISIBLE;
}
