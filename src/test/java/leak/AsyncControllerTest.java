/*
 * Boots the whole application on a random port and posts plain-text bodies to the two asynchronous
 * endpoints, checking the status, the reply and the captured console output. Requests go through
 * post, and the shared assertion helper expects an "ok" reply plus a "request body: " line. The
 * last test holds the pool's only thread so a request's work waits in the queue past the timeout,
 * then checks that its body still gets printed.
 */
package leak;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * A 500 ms async timeout keeps the queued-request test short.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.mvc.async.request-timeout=500")
@ExtendWith(OutputCaptureExtension.class)
class AsyncControllerTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ThreadPoolTaskExecutor asyncThreadPoolTaskExecutor;

    private ResponseEntity<String> post(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
    }

    private void assertAnswersOkAndPrints(String path, String body, CapturedOutput output) {
        ResponseEntity<String> response = post(path, body);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).isEqualTo("ok");
        assertThat(output).contains("request body: " + body);
    }

    @Test
    void autoAnswersOkAndPrintsBody(CapturedOutput output) {
        assertAnswersOkAndPrints("/doAsyncAuto", "auto body", output);
    }

    @Test
    void normalAnswersOkAndPrintsBody(CapturedOutput output) {
        assertAnswersOkAndPrints("/doAsyncNormal", "normal body", output);
    }

    @Test
    void autoRefusesEmptyBody() {
        assertThat(post("/doAsyncAuto", "").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void normalPrintsBodyOfRequestThatTimedOutInTheQueue(CapturedOutput output) throws Exception {
        CompletableFuture<Void> release = new CompletableFuture<>();
        // Occupies the single pool thread until release completes, so later tasks queue behind it.
        asyncThreadPoolTaskExecutor.execute(release::join);
        // The response is not checked, because this request only needs to time out while its work
        // is queued.
        post("/doAsyncNormal", "queued body");
        release.complete(null);
        // Tasks run in arrival order, so waiting on this empty one means every earlier task has
        // finished.
        asyncThreadPoolTaskExecutor.submit(() -> { }).get();
        assertThat(output).contains("request body: queued body");
    }
}
