/*
 * Renders one category entry of a lazy list by taking the category at the given index, checking
 * whether its id matches the view model's selected id, and passing remembered tap and open actions
 * plus an optional focus requester to CategoryItem.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dalnetec.isptv.data.home.HomeCategory

class CategoryItemContent(
    private val items: List<HomeCategory>,
    private val vm: HomeViewModel,
    private val colors: HomeColors,
    private val selectedCatFocus: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val cat = items[index]
        val selected = cat.id == vm.selectedCatId
        
        // Remember the callbacks so they keep their identity across recompositions
        val onClick = remember(vm, cat) { CategoryTapAction(vm, cat) }
        val onClickOpened = remember(vm, cat) { CategoryOpenAction(vm, cat) }
        
        // Only the selected entry carries selectedCatFocus, so requesting that focus lands on the
        // current category. Every other entry gets null.
        val focusReq = if (selected) selectedCatFocus else null
        
        CategoryItem(
            cat = cat,
            selected = selected,
            colors = colors,
            onClick = onClick,
            focusRequester = focusReq,
            onOpened = onClickOpened
        )
    }
}
