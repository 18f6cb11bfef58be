// Stand-in for the red-packet server: answers the five paths on loopback from the state it is given.
package stubs

import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class HongBaoServer(private val groups: List<HongBaoGroup>, val hongBaos: MutableList<HongBao>) {

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/hongBao/") { exchange ->
            val reply = try {
                answer(exchange.requestURI.path.substringAfterLast('/'), exchange.requestBody.readBytes())
            } catch (e: Exception) {
                Envelope.newBuilder().setCode(-1).setMsg(e.message)
            }
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { reply.build().writeTo(it) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(path: String, body: ByteArray): Envelope.Builder {
        return Envelope.newBuilder().setCode(1).setData(when (path) {
            "getGroupList" -> HongBaoGroup.GroupListResponse.newBuilder().addAllGroups(groups).build()
            "qiangWenHao" -> return Envelope.newBuilder().setCode(if (group(QueryRightRequest.parseFrom(body).groupId).endTime > System.currentTimeMillis() / 1000) 0 else 1)
            "getList" -> with(HongBaoRequest.parseFrom(body)) {
                HongBaoListResponse.newBuilder().addAllHongBaos(newestFirst(groupId).filter { hongbaoId == 0 || it.id < hongbaoId }.take(3)).build()
            }
            "getLeast" -> with(HongBaoRequest.parseFrom(body)) { newestFirst(groupId).firstOrNull { it.id > hongbaoId } ?: error("nothing newer") }
            "qiang" -> with(HongBaoRequest.parseFrom(body)) {
                val index = hongBaos.indexOfFirst { it.id == hongbaoId }
                val hongBao = hongBaos.getOrNull(index) ?: error("no such red packet")
                if (hongBao.count == 0) error("nothing left")
                val amount = hongBao.amount / hongBao.count
                hongBaos[index] = hongBao.toBuilder().setAmount(hongBao.amount - amount).setCount(hongBao.count - 1).build()
                QiangHongBaoResponse.newBuilder().setAmount(amount).build()
            }
            else -> error("no such path")
        }.toByteString())
    }

    private fun group(id: Int) = groups.find { it.id == id } ?: error("no such group")

    private fun newestFirst(groupId: Int) = group(groupId).run { hongBaos.filter { it.groupId == id }.sortedByDescending { it.id } }
}
