package com.dalnetec.isptv

import com.dalnetec.isptv.core.TimeUtils
import com.dalnetec.isptv.data.xtream.StreamUrls
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {

    @Test fun liveStreamForms() {
        val url = "http://host/live/u/p/7.ts"
        assertEquals(listOf(url, "http://host/live/u/p/7.m3u8"), StreamUrls.liveFallbacks(url))
        assertEquals(
            listOf("http://host/live/u/p/7.m3u8", url, "http://host/live/u/p/7"),
            StreamUrls.liveFallbacks("http://host/live/u/p/7", preferTs = false),
        )
        assertEquals(emptyList<String>(), StreamUrls.liveFallbacks("", vlcOnly = true))
    }

    @Test fun timeRangeTextNeedsAUsableSpan() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        assertEquals("01:00 - 02:30", TimeUtils.range(3600, 9000))
        assertEquals("", TimeUtils.range(0, 9000))
        assertEquals("", TimeUtils.range(9000, 9000))
    }

    @Test fun hiddenAllLeavesNoLiveCategory() {
        val server = startStub()
        runBlocking {
            app.sessionStore.saveAccount(server.url, "demo", "demo", "123456")
            app.sessionStore.setHidden("live", listOf("all"))
            assertEquals(emptyList<Any>(), app.homeRepository.categories())
        }
        server.stop()
    }
}
