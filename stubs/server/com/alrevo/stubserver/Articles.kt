// Stand-in server (see StubServer.kt): the health articles, recommended and by topic.
package com.alrevo.stubserver

/** The health articles: title, topic tags (1 乳腺 … 99 其他), whether recommended, and the text. */
private val ARTICLES = listOf(
    Article("乳腺癌术后如何坚持服药", listOf(1, 4), true, "内分泌治疗要坚持五年以上，漏服后不要加倍补服。"),
    Article("哺乳期用药须知", listOf(2), false, "哺乳期服药前请咨询医生，避免影响宝宝。"),
    Article("糖尿病患者的饮食与用药", listOf(3), true, "降糖药要随餐或餐前按时服用，定期监测血糖。"),
    Article("康复期的运动与休息", listOf(4), false, "循序渐进地活动，保证睡眠。"),
    Article("冠心病二级预防的五类药", listOf(5), true, "抗血小板药、他汀类药物要长期坚持，不可自行停药。"),
    Article("主动脉夹层术后控制血压", listOf(6), false, "每天定时测量血压，按时服用降压药。"),
    Article("药品的正确保存方法", listOf(99), false, "多数药品应密封，放在阴凉干燥处，远离儿童。")
)

private class Article(val title: String, val tags: List<Int>, val feature: Boolean, val text: String)

internal fun StubServer.articleRoutes() {
    // Each article links to its page, which this server serves.
    fun list(articles: List<Article>) = articles.map { article ->
        val link = "http://127.0.0.1:$port/articles/${ARTICLES.indexOf(article) + 1}.html"
        store.files.getOrPut(link) { "<html><meta charset=\"utf-8\"><h1>${article.title}</h1><p>${article.text}</p></html>".toByteArray() }
        mapOf("title" to article.title, "author" to "健康编辑部", "link" to link, "cover" to null, "pubTime" to 1700000000000L, "isOriginal" to true)
    }.let { ok("data" to it, "articles" to it) }

    route("GET", "/medreminder/article/feature") { list(ARTICLES.filter { it.feature }) }
    for (tag in ARTICLES.flatMap { it.tags }.distinct()) {
        route("GET", "/medreminder/article/tag/$tag") { list(ARTICLES.filter { tag in it.tags }) }
    }
}
