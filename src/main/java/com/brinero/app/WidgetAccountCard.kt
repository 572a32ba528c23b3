/*
 * One account card of the home widget: the same fields as the database's account card row.
 */
package com.brinero.app

typealias WidgetAccountCard = BrineroDb.AccountCardRow
