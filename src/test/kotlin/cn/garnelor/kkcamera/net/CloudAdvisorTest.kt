/*
 * Calls CloudAdvisor.reviewFrame against the loopback advisor server. Before each test the
 * endpoint setting is pointed at the server, and afterward it is cleared and the server stopped.
 * Frames are sent as base64 JPEGs of one flat grey.
 */
package cn.garnelor.kkcamera.net

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import standin.CloudAdvisorServer

class CloudAdvisorTest {
    private val server = CloudAdvisorServer().start()

    @Before fun point() { System.setProperty(CloudAdvisor.ENDPOINT_SETTING, server.url) }
    @After fun stop() { server.stop(); System.clearProperty(CloudAdvisor.ENDPOINT_SETTING) }

    private fun jpeg(grey: Int): String {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        // Multiplying by 0x010101 copies the grey value into the red, green and blue bytes.
        for (y in 0 until 48) for (x in 0 until 64) image.setRGB(x, y, grey * 0x010101)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    @Test
    fun returnsTheAdvisorsAnswerForTheFrame() {
        // Grey 253 pushes most pixels above the 0.95 highlight cut, which picks the highlight tip.
        // 0.8 is echoed as 80%, and the beginner flag appends the closing phrase.
        assertEquals("逆光，画面亮度 99%（本机测得 80%）：高光溢出 100%，压 0.7EV 保住亮部，稳住手再按快门",
            CloudAdvisor.reviewFrame(jpeg(253), "逆光", 0.8f, true))
    }

    @Test
    fun aServerErrorThrows() {
        assertThrows(IOException::class.java) {
            // The server cannot decode the bytes as an image and answers 400, which reviewFrame
            // surfaces as an IOException.
            CloudAdvisor.reviewFrame(Base64.getEncoder().encodeToString("not a picture".toByteArray()), "正常", 0.5f, true)
        }
    }
}
